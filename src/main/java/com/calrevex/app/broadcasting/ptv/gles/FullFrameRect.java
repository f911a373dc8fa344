/*
 * Holds a Texture2dProgram and draws one full-viewport quad through it. The quad is a four-vertex
 * triangle strip in clip space, and its texture coordinates pass through the caller's matrix. The
 * program is owned here: release drops it and changeProgram swaps it.
 */
package com.calrevex.app.broadcasting.ptv.gles;

import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture over the whole viewport with a Texture2dProgram.
 */
public class FullFrameRect {
    /**
     * Corners run in strip order: bottom-left, bottom-right, top-left, top-right, two floats each.
     * The texture coordinates below follow the same order.
     */
    private static final FloatBuffer RECTANGLE = floatBuffer(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f);
    private static final FloatBuffer RECTANGLE_TEX = floatBuffer(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f);
    /**
     * Used as the MVP matrix, so the clip-space corners pass through unchanged and fill the
     * viewport.
     */
    private static final float[] IDENTITY = new float[16];

    static {
        Matrix.setIdentityM(IDENTITY, 0);
    }

    private Texture2dProgram program;

    public FullFrameRect(Texture2dProgram program) {
        this.program = program;
    }

    /**
     * Releases the program; false when the EGL context is already gone with it.
     */
    public void release(boolean doEglCleanup) {
        if (program != null) {
            if (doEglCleanup) {
                program.release();
            }
            program = null;
        }
    }

    public Texture2dProgram getProgram() {
        return program;
    }

    public void changeProgram(Texture2dProgram program) {
        this.program.release();
        this.program = program;
    }

    public int createTextureObject() {
        return program.createTextureObject();
    }

    public void drawFrame(int textureId, float[] texMatrix) {
        program.draw(IDENTITY, RECTANGLE, 4, texMatrix, RECTANGLE_TEX, textureId);
    }

    private static FloatBuffer floatBuffer(float... values) {
        // GL reads vertex data from native memory, so the buffer is direct and in native byte
        // order. The position is reset to 0 so reads start at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
