// Stand-in for bendy-lib's RememberingPos; bendy-lib's own class is used in play.
package io.github.kosmx.bendylib.impl;

import org.joml.Vector3f;

public class RememberingPos {
    private final Vector3f originalPos;
    private Vector3f pos;

    public RememberingPos(float x, float y, float z) {
        originalPos = new Vector3f(x, y, z);
        pos = new Vector3f(originalPos);
    }

    public Vector3f getPos() {
        return pos;
    }

    public Vector3f getOriginalPos() {
        return originalPos;
    }

    public void setPos(Vector3f pos) {
        this.pos = pos;
    }
}
