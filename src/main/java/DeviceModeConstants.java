/**
 * modeIndex is 0 when Config2.priority is 1, otherwise 1; modeValue copies priority.
 */
interface DeviceModeConstants {
    final int modeIndex = (Config2.priority == 1) ? 0 : 1;
    final int modeValue = Config2.priority;
}
