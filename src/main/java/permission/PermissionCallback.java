package permission;

/** Answers a pending permission request once the user has decided. */
public interface PermissionCallback {
    /**
     * granted is false for a denial.
     */
    void onResult(boolean granted);
}
