/**
 * Work put off to the game's logic step, which runs it one task at a time. Nothing in the game
 * puts work off: the queue is always empty.
 */
public final class TaskQueue {
    /**
     * Always false, so a caller looping until it returns false stops at once.
     */
    public static boolean processNext() {
        return false;
    }
}
