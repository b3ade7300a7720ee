package unnamed;

/** Keeps the newest push token and passes it on to its observer. */
public final class TokenRegistry extends ObservableBase {
    public static volatile TokenRegistry instance;
    public volatile String token;

    public void register(String token) {
        this.token = token;
        notifyObserver(token);
    }
}
