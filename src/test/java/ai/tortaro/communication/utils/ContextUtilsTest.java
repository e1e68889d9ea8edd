/*
 * Checks that the first segment of a context is read as its robot id and removed by removeFormat,
 * and that a context with one segment gives an empty robot id.
 */
package ai.tortaro.communication.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class ContextUtilsTest {
    @Test
    void readsBackAndTakesOutTheRobotId() {
        assertEquals("r1", ContextUtils.getRobotId("/r1/pose/left"));
        assertEquals("/pose/left", ContextUtils.removeFormat("/r1/pose/left"));
    }

    @Test
    void contextWithoutRobotSegmentHasNoRobotId() {
        assertEquals("", ContextUtils.getRobotId("/pose"));
    }
}
