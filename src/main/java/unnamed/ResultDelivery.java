package unnamed;

/** Answers a MethodResult on the thread that runs it: case 1 with success, case 2 with an error. */
public final class ResultDelivery implements Runnable {
    public final MethodResult result;
    public final Object value;
    public final int caseIndex;

    public ResultDelivery(MethodResult result, Object value, int caseIndex) {
        this.result = result;
        this.value = value;
        this.caseIndex = caseIndex;
    }

    @Override
    public void run() {
        if (caseIndex == 2) {
            Throwable error = (Throwable) value;
            result.error(error.getClass().getSimpleName(), error.getMessage(), null);
        } else {
            result.success(value);
        }
    }
}
