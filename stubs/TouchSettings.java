// Stand-in for the maker's touch kit settings (outside kit, not rebuilt): a plain flag.
public class TouchSettings {
	public static boolean enabled;
}
