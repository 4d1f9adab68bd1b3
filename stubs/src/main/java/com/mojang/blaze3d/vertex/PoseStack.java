// Stand-in for Minecraft (not the real game): a stack of JOML 4x4 matrices for GUI translate/scale/rotate.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Matrix4f> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new Matrix4f());
    }

    /** pushPose */
    public void m_85836_() {
        stack.push(new Matrix4f(stack.peek()));
    }

    /** popPose */
    public void m_85849_() {
        if (stack.size() <= 1) throw new IllegalStateException("PoseStack underflow");
        stack.pop();
    }

    /** translate (double) */
    public void m_85837_(double x, double y, double z) {
        stack.peek().translate((float) x, (float) y, (float) z);
    }

    /** mulPose */
    public void m_252781_(Quaternionf q) {
        stack.peek().rotate(q);
    }

    /** The current matrix (live; do not keep). */
    public Matrix4f standinMatrix() {
        return stack.peek();
    }
}
