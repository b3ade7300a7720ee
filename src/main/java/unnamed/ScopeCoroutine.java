package unnamed;

/** The job of a coroutine scope, tied to the job it runs under. */
public class ScopeCoroutine implements Job {
    volatile Object parentHandle;

    public ScopeCoroutine(Job parent) {
        this.parentHandle = parent == null ? null : (JobHandle) () -> parent;
    }
}
