/*
 * Builds a container with one trigger and one function-call tag per operator, all reading the
 * value macro, saves it as CT-OPS and pushes an event three times with the macro returning "1E1",
 * "25" and "". After each push every operator's tag is compared with that value's column, and a
 * catch-all done tag marks when the push has been handled.
 */
package com.nordaza.tagmanager.sdk;

import static org.junit.Assert.assertEquals;

import com.nordaza.tagmanager.constants.ComparisonOperator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The sixteen filter operators, through a saved container with one tag per operator.
 */
@RunWith(RobolectricTestRunner.class)
public class OperatorsTest {

    /** Operator, operand, and whether it matches the values "1E1" (ten), "25" and "", which is not a number. */
    private static final String[][] OPERATORS = {
            {ComparisonOperator.EQUALS, "1E1", "true", "false", "false"},
            {ComparisonOperator.NOT_EQUAL, "1E1", "false", "true", "true"},
            {ComparisonOperator.CONTAINS, "E", "true", "false", "false"},
            {ComparisonOperator.NOT_CONTAIN, "E", "false", "true", "true"},
            {ComparisonOperator.STARTS_WITH, "1", "true", "false", "false"},
            {ComparisonOperator.NOT_START_WIDTH, "1", "false", "true", "true"},
            {ComparisonOperator.ENDS_WITH, "5", "false", "true", "false"},
            {ComparisonOperator.NOT_END_WITH, "5", "true", "false", "true"},
            {ComparisonOperator.REGEXP, "^\\\\d+$", "false", "true", "false"},
            {ComparisonOperator.NOT_REGEXP, "^\\\\d+$", "true", "false", "true"},
            {ComparisonOperator.REGEXP_IGNORE_CASE, "^1e", "true", "false", "false"},
            {ComparisonOperator.NOT_REGEXP_IGNORE_CASE, "^1e", "false", "true", "true"},
            {ComparisonOperator.LESS, "20", "true", "false", "false"},
            {ComparisonOperator.GREATER, "20", "false", "true", "false"},
            {ComparisonOperator.LESS_OR_EQUAL, "10", "true", "false", "true"},
            {ComparisonOperator.GREATER_OR_EQUAL, "25", "false", "true", "true"},
    };

    @Test
    public void eachOperatorDecidesItsFilter() throws Exception {
        StringBuilder triggers = new StringBuilder();
        StringBuilder tags = new StringBuilder();
        for (int i = 0; i < OPERATORS.length; i++) {
            // Trigger i holds one filter comparing {{value}} with the operand by operator i; the
            // regex operand, written "^\\\\d+$" in source, becomes ^\\d+$ in the JSON text and so
            // the regex ^\d+$; every entry ends with a comma that the closing "99" entry absorbs.
            triggers.append(String.format("\"%d\": {\"filters\": [{\"condition\": \"%s\", "
                    + "\"macroName\": \"{{value}}\", \"value\": \"%s\"}]},", i, OPERATORS[i][0], OPERATORS[i][1]));
            // Each tag is named after its operator and fires on its own trigger, so a name in
            // fired maps straight back to one table row.
            tags.append(String.format("{\"type\": \"FUNC_CALL\", \"firingTriggerIds\": [%d], "
                    + "\"funcCall\": {\"name\": \"%s\"}},", i, OPERATORS[i][0]));
        }
        // Trigger 99 has no filters, so the done tag fires for any event.
        String json = "{\"versionId\": 9, \"macroMap\": {\"{{value}}\": {\"type\": \"FUNC_CALL\", "
                + "\"funcCall\": {\"name\": \"value\"}}}, \"triggerMap\": {" + triggers
                + "\"99\": {\"filters\": []}}, \"tags\": [" + tags
                + "{\"type\": \"FUNC_CALL\", \"firingTriggerIds\": [99], \"funcCall\": {\"name\": \"done\"}}]}";
        // Saved before the load, so the loader finds version 9 on disk; the server then has no
        // CT-OPS body, its fetch gets a 404 and the saved container stays in use.
        ContainerServer.save("CT-OPS", json);
        ContainerServer server = new ContainerServer();
        Container container = ContainerServer.load("CT-OPS").getContainer();
        AtomicReference<String> value = new AtomicReference<>();
        // The macro reads the current value on every evaluation, so one loaded container is tested
        // against all three values.
        container.registerFunctionCallMacroCallback("value", (name, p) -> value.get());
        Set<String> fired = ConcurrentHashMap.newKeySet();
        for (String[] operator : OPERATORS) {
            container.registerFunctionCallTagCallback(operator[0], (name, p) -> fired.add(name));
        }
        container.registerFunctionCallTagCallback("done", (name, p) -> fired.add(name));

        String[] values = {"1E1", "25", ""};
        for (int v = 0; v < values.length; v++) {
            fired.clear();
            value.set(values[v]);
            TagManager.getInstance(RuntimeEnvironment.getApplication()).getTGDataLayer().pushEvent("check");
            // done is taken as the sign that this push has been fully handled before the operator
            // tags are checked.
            ContainerServer.until(() -> fired.contains("done"));
            for (String[] operator : OPERATORS) {
                // Column 2 + v holds the expectation for values[v]; with LESS and operand 20,
                // "1E1" counts as ten and matches while "25" does not, and "" matches neither LESS
                // nor GREATER yet is expected to match LESS_OR_EQUAL and GREATER_OR_EQUAL.
                assertEquals(operator[0] + " on " + values[v], Boolean.parseBoolean(operator[2 + v]),
                        fired.contains(operator[0]));
            }
        }
        server.stop();
    }
}
