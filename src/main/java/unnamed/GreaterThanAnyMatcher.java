package unnamed;

/**
 * Matches when the numeric value of the item is greater than any of the {@link Number}s held in
 * {@link #values}.
 */
public final class GreaterThanAnyMatcher extends ThresholdFilterBase {

    /**
     * An item with no numeric value never matches.
     */
    @Override
    public boolean matches(Object item) {
        Double value = toDouble(item);
        if (value == null) {
            return false;
        }
        for (Object threshold : values) {
            // Non-numeric thresholds are skipped; if none are numeric, the result is false.
            if (threshold instanceof Number) {
                if (value > ((Number)threshold).doubleValue()) {
                    return true;
                }
            }
        }

        return false;
    }
}
