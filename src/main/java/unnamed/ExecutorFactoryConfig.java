package unnamed;

/** Where camera work runs: the provider's executor, and the priority of threads made for it. */
public final class ExecutorFactoryConfig {
    public final ExecutorProvider executorProvider;
    public final int threadPriority;

    public ExecutorFactoryConfig(ExecutorProvider executorProvider, int threadPriority) {
        this.executorProvider = executorProvider;
        this.threadPriority = threadPriority;
    }
}
