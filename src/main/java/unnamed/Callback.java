package unnamed;

/**
 * One-shot completion notification. The caller decides the thread it runs on; callers may pass
 * null where they need no notice.
 */
public interface Callback {
    void onComplete();
}
