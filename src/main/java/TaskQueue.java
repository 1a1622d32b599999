public final class TaskQueue {
    public static boolean processNext() { return false;
    }
}
