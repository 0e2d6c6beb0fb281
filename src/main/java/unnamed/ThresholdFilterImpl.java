package unnamed;

public final class ThresholdFilterImpl extends ThresholdFilterBase {
  @Override
  public boolean isBelowAnyThreshold(Object value) {
    Double putValueDouble = toDouble(value);
    if (putValueDouble == null) {
      return false;
    }

    // Non-Number thresholds are skipped. An equal value does not count because the comparison is
    // strict.
    for (Object threshold : thresholds) {
      if (
          (threshold instanceof Number) &&
          putValueDouble < ((Number) threshold).doubleValue()
      ) {
        return true;
      }
    }
    return false;
  }
}
