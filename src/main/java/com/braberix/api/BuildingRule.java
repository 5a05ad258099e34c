package com.braberix.api;

/** One field to write with EftCommandParser.magicBuilder: its rule and its value. The flag (false only for XML
 * blocks) marks mandatory fields; nothing reads it. */
final class BuildingRule {
    private final ParsingRule rule;
    private final Object data;

    /**
     * mandatory is dropped, so rule and data are all a caller can read.
     */
    BuildingRule(ParsingRule rule, Object data, boolean mandatory) {
        this.rule = rule;
        this.data = data;
    }

    ParsingRule getRule() {
        return rule;
    }

    Object getData() {
        return data;
    }
}
