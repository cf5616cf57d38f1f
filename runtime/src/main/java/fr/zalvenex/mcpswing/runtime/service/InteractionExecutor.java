/*
 * Carries out one UI action on a component located by window instance ID and test ID, either in
 * semantic mode (component API calls such as doClick, setText or row selection) or in event mode
 * (synthetic mouse events). invoke records the displayable window IDs, runs the action on the
 * Swing event thread, records them again and reports which windows appeared or vanished.
 * Click-style actions are queued with invokeLater and given a short fixed wait instead of being
 * run synchronously. Every failure surfaces as a SwingRuntimeException with a code.
 */
package fr.zalvenex.mcpswing.runtime.service;

import fr.zalvenex.mcpswing.runtime.model.InteractionMode;
import fr.zalvenex.mcpswing.runtime.model.InteractionRequest;
import fr.zalvenex.mcpswing.runtime.model.InteractionResult;
import fr.zalvenex.mcpswing.runtime.model.WindowRef;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

public final class InteractionExecutor {
    private final WindowRegistry windowRegistry;
    private final ComponentFinder componentFinder;

    public InteractionExecutor(WindowRegistry windowRegistry, ComponentFinder componentFinder) {
        this.windowRegistry = windowRegistry;
        this.componentFinder = componentFinder;
    }

    /**
     * Physical mode returns an "unsupported" result without touching any component. Every other
     * mode either succeeds with effects such as ["action:click", "openedWindow"] or throws, and
     * lookup failures from componentFinder propagate before any window snapshot is taken.
     */
    public InteractionResult invoke(InteractionRequest request) {
        if (request.mode() == InteractionMode.PHYSICAL) {
            return new InteractionResult(
                request.mode(),
                "unsupported",
                "Physical mode is not supported in v1.",
                List.of(),
                List.of(),
                List.of()
            );
        }

        Component component = componentFinder.find(request.windowInstanceId(), request.testId());
        // Only instance IDs are compared between the two snapshots, so the differences name the
        // windows the action opened or closed.
        List<String> beforeWindows = windowRegistry.listWindows().stream().map(WindowRef::windowInstanceId).toList();
        // A click can open a modal dialog, whose setVisible call blocks the handler on the event
        // thread; invokeAndWait would then not return until the dialog closed, so these actions go
        // through invokeAsync.
        if (isAsyncFriendly(request)) {
            invokeAsync(request, component);
        } else {
            SwingEdt.run(() -> doInvoke(request, component));
        }
        // On the async path this snapshot follows the 150 ms pause, so only windows shown within
        // that pause count as opened.
        List<String> afterWindows = windowRegistry.listWindows().stream().map(WindowRef::windowInstanceId).toList();
        List<String> opened = difference(afterWindows, beforeWindows);
        List<String> closed = difference(beforeWindows, afterWindows);
        List<String> effects = new ArrayList<>();
        effects.add("action:" + request.action());
        if (!opened.isEmpty()) {
            effects.add("openedWindow");
        }
        if (!closed.isEmpty()) {
            effects.add("closedWindow");
        }
        return new InteractionResult(request.mode(), "success", "Interaction executed.", effects, opened, closed);
    }

    /**
     * The latch shows that the queued task has started, and the AtomicReference carries a
     * RuntimeException thrown on the event thread back to this caller thread.
     */
    private void invokeAsync(InteractionRequest request, Component component) {
        CountDownLatch scheduled = new CountDownLatch(1);
        AtomicReference<RuntimeException> failure = new AtomicReference<>();
        SwingUtilities.invokeLater(() -> {
            // The latch is counted down before the action runs, so a modal dialog opened by the
            // action cannot hold back the scheduling signal.
            scheduled.countDown();
            try {
                doInvoke(request, component);
            } catch (RuntimeException runtimeException) {
                failure.set(runtimeException);
            }
        });
        try {
            // If the event thread has not picked up the task within one second,
            // EDT_SCHEDULE_TIMEOUT is thrown; the task stays queued and may still run later.
            if (!scheduled.await(1, TimeUnit.SECONDS)) {
                throw new SwingRuntimeException("EDT_SCHEDULE_TIMEOUT", "Timed out while scheduling interaction on the EDT.");
            }
            // Gives the action time to finish or open its windows; only an exception raised within
            // this pause is seen by the check below.
            Thread.sleep(150);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new SwingRuntimeException("EDT_INTERRUPTED", "Interrupted while waiting for the EDT.");
        }
        // Rethrows the event-thread exception itself, so its type and error code reach the caller
        // unchanged.
        if (failure.get() != null) {
            throw failure.get();
        }
    }

    /**
     * Only click and doubleClickRow take the invokeAsync path; focus, setValue and the other
     * actions run synchronously through SwingEdt.run.
     */
    private static boolean isAsyncFriendly(InteractionRequest request) {
        return switch (request.mode()) {
            case SEMANTIC, EVENT -> "click".equals(request.action()) || "doubleClickRow".equals(request.action());
            case PHYSICAL -> false;
        };
    }

    /**
     * Always runs on the event thread. invoke returns early for physical mode, so the physical
     * branch only guards that case.
     */
    private void doInvoke(InteractionRequest request, Component component) {
        switch (request.mode()) {
            case SEMANTIC -> invokeSemantic(request, component);
            case EVENT -> invokeEvent(request, component);
            case PHYSICAL -> throw new SwingRuntimeException("UNSUPPORTED_MODE", "Physical mode is not available in v1.");
        }
    }

    /**
     * Each type-specific action checks the component class first and throws
     * INTERACTION_NOT_SUPPORTED on a mismatch, e.g. setValue on a JButton.
     */
    private void invokeSemantic(InteractionRequest request, Component component) {
        Map<String, Object> args = request.arguments() == null ? Map.of() : request.arguments();
        switch (request.action()) {
            case "click" -> semanticClick(component);
            case "focus" -> component.requestFocusInWindow();
            case "setValue" -> {
                if (!(component instanceof JTextComponent textComponent)) {
                    throw unsupported(request.action(), component);
                }
                // A missing value argument gives null, which setText treats as deleting the
                // current text.
                textComponent.setText(stringArgument(args, "value"));
            }
            case "clearValue" -> {
                if (!(component instanceof JTextComponent textComponent)) {
                    throw unsupported(request.action(), component);
                }
                textComponent.setText("");
            }
            case "selectValue" -> {
                if (!(component instanceof JComboBox<?> comboBox)) {
                    throw unsupported(request.action(), component);
                }
                selectComboValue(comboBox, stringArgument(args, "value"));
            }
            case "selectRowByKey" -> {
                if (!(component instanceof JTable table)) {
                    throw unsupported(request.action(), component);
                }
                selectRowByKey(table, stringArgument(args, "businessKey"));
            }
            case "doubleClickRow" -> {
                if (!(component instanceof JTable table)) {
                    throw unsupported(request.action(), component);
                }
                // The key is optional here: when it is blank or absent the current selection is
                // double-clicked, and with no selection row -1 sends the click to the table's
                // centre.
                String businessKey = stringArgument(args, "businessKey");
                if (businessKey != null && !businessKey.isBlank()) {
                    selectRowByKey(table, businessKey);
                }
                dispatchMouseClick(table, table.getSelectedRow(), 2);
            }
            default -> throw new SwingRuntimeException("UNKNOWN_ACTION", "Unknown action " + request.action() + ".");
        }
    }

    /**
     * Event mode only sends mouse events or requests focus; any other action throws
     * EVENT_ACTION_NOT_SUPPORTED with the action name in the details.
     */
    private void invokeEvent(InteractionRequest request, Component component) {
        switch (request.action()) {
            case "click" -> {
                if (component instanceof JTable) {
                    throw unsupported(request.action(), component);
                }
                dispatchMouseClick(component, -1, 1);
            }
            case "doubleClickRow" -> {
                if (!(component instanceof JTable table)) {
                    throw unsupported(request.action(), component);
                }
                // Event mode takes no businessKey, so the row must already be selected, for
                // example by a prior semantic selectRowByKey.
                dispatchMouseClick(table, table.getSelectedRow(), 2);
            }
            case "focus" -> component.requestFocusInWindow();
            default -> throw new SwingRuntimeException(
                "EVENT_ACTION_NOT_SUPPORTED",
                "Event mode supports only click, doubleClickRow and focus in v1.",
                Map.of("action", request.action())
            );
        }
    }

    /**
     * Buttons use doClick, which fires their action listeners; any other component gets a
     * synthetic single click at its centre.
     */
    private static void semanticClick(Component component) {
        if (component instanceof AbstractButton button) {
            button.doClick();
            return;
        }
        dispatchMouseClick(component, -1, 1);
    }

    /**
     * The requested text is matched against each item's String.valueOf form and the first match is
     * selected, so an Integer item 3 matches "3". A missing value throws MISSING_ARGUMENT.
     */
    private static void selectComboValue(JComboBox<?> comboBox, String value) {
        if (value == null) {
            throw new SwingRuntimeException("MISSING_ARGUMENT", "selectValue requires a value argument.");
        }
        for (int i = 0; i < comboBox.getItemCount(); i++) {
            Object item = comboBox.getItemAt(i);
            if (value.equals(String.valueOf(item))) {
                comboBox.setSelectedIndex(i);
                return;
            }
        }
        // When no item matched, the raw string is passed to setSelectedItem: an editable combo box
        // takes it as its value, while a non-editable one keeps its current selection.
        comboBox.setSelectedItem(value);
    }

    /**
     * The key is found in model order and then converted to view order, so a sorted table selects
     * the right visible row. A blank key throws MISSING_ARGUMENT, and an unknown key or one whose
     * row the table's filter hides throws ROW_NOT_FOUND.
     */
    private static void selectRowByKey(JTable table, String businessKey) {
        if (businessKey == null || businessKey.isBlank()) {
            throw new SwingRuntimeException("MISSING_ARGUMENT", "selectRowByKey requires a businessKey argument.");
        }
        TableModel model = table.getModel();
        int modelRow = TableStateReader.findModelRowByBusinessKey(model, businessKey);
        if (modelRow < 0) {
            throw new SwingRuntimeException("ROW_NOT_FOUND", "No row found for businessKey " + businessKey + ".", Map.of("businessKey", businessKey));
        }
        int viewRow = table.convertRowIndexToView(modelRow);
        if (viewRow < 0) {
            throw new SwingRuntimeException("ROW_NOT_FOUND", "The row for businessKey " + businessKey + " is filtered out.", Map.of("businessKey", businessKey));
        }
        table.setRowSelectionInterval(viewRow, viewRow);
        table.scrollRectToVisible(table.getCellRect(viewRow, 0, true));
    }

    /**
     * Press, release and clicked events go straight to the component through dispatchEvent, all
     * with button 1, no modifiers and the given click count; a row of -1 means the centre.
     */
    private static void dispatchMouseClick(Component component, int tableViewRow, int clickCount) {
        // The point is clamped to at least 1: a 200x30 button gives (100, 15) and a 0x0 component
        // gives (1, 1).
        Point point = new Point(Math.max(component.getWidth() / 2, 1), Math.max(component.getHeight() / 2, 1));
        if (component instanceof JTable table && tableViewRow >= 0) {
            // The point lies 8 px into the row's first cell at half the row height: row 2 with
            // height 16 starts at y 32 and gives (8, 40).
            point = table.getCellRect(tableViewRow, 0, true).getLocation();
            point.translate(8, Math.max(table.getRowHeight() / 2, 1));
        }
        long now = System.currentTimeMillis();
        component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_PRESSED, now, 0, point.x, point.y, clickCount, false, MouseEvent.BUTTON1));
        component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_RELEASED, now + 10, 0, point.x, point.y, clickCount, false, MouseEvent.BUTTON1));
        component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_CLICKED, now + 20, 0, point.x, point.y, clickCount, false, MouseEvent.BUTTON1));
    }

    /**
     * Keeps the elements of left that are absent from right, in left's order: [a, b, c] minus [b]
     * gives [a, c].
     */
    private static List<String> difference(List<String> left, List<String> right) {
        return left.stream().filter(value -> !right.contains(value)).toList();
    }

    /**
     * An absent key stays null rather than becoming the text "null", and any other value is turned
     * into text, so 42 becomes "42".
     */
    private static String stringArgument(Map<String, Object> args, String key) {
        Object value = args.get(key);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw unsupported(...); the
     * details hold the action and the fully qualified class name.
     */
    private static SwingRuntimeException unsupported(String action, Component component) {
        return new SwingRuntimeException(
            "INTERACTION_NOT_SUPPORTED",
            "Component " + component.getClass().getSimpleName() + " does not support action " + action + ".",
            Map.of("action", action, "componentClass", component.getClass().getName())
        );
    }
}
