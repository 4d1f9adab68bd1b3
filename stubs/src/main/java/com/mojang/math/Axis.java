// Stand-in for Minecraft (not the real game): a rotation axis giving JOML quaternions (only +Z is needed).
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    /** +Z: rotation in the screen plane. */
    Axis f_252403_ = radians -> new Quaternionf().rotationZ(radians);

    Quaternionf rotation(float radians);

    /** rotationDegrees */
    default Quaternionf m_252977_(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
