package unnamed;

/**
 * Quiet hours are whole hours from 0 to 23 and must differ.
 */
public final class ReminderSettings {
    public final boolean enabled;
    public final boolean sessionActive;
    public final boolean hasActiveTests;
    public final int quietStart;
    public final int quietEnd;

    public ReminderSettings(boolean enabled, boolean sessionActive, boolean hasActiveTests, int quietStart, int quietEnd) {
        this.enabled = enabled;
        this.sessionActive = sessionActive;
        this.hasActiveTests = hasActiveTests;
        this.quietStart = quietStart;
        this.quietEnd = quietEnd;
    }

    /**
     * Returns null when valid, else a message. 8 and 8 are rejected; 22 then 8 is accepted.
     */
    public String quietHoursError() {
        if (quietStart < 0 || quietStart > 23 || quietEnd < 0 || quietEnd > 23 || quietStart == quietEnd) {
            return "Horario de silencio no válido";
        }
        return null;
    }
}
