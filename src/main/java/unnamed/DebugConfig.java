package unnamed;

public class DebugConfig {
    public static boolean enabled = false;
}
