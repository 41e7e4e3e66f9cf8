/**
 * Shared menu item count, a static byte set to 8.
 */
public final class Constants {
	static byte menuItemCount = 8;
}
