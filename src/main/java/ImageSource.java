public final class ImageSource {
    public static ImageSource load(int id) { return null;
    }
    public static ImageSource load(int id, boolean flag) { return null;
    }
}
