// Stand-in for Player Animator's AnimationApplier; in play it reads the bends from the emote's
// keyframes, here the host sets the bends of the playing emote.
package dev.kosmx.playerAnim.impl.animation;

import dev.kosmx.playerAnim.core.util.Pair;

import java.util.Map;

public class AnimationApplier {
    private Map<String, Pair<Float, Float>> bends = Map.of();

    public boolean isActive() {
        return !bends.isEmpty();
    }

    public Pair<Float, Float> getBend(String part) {
        return bends.getOrDefault(part, new Pair<>(0.0F, 0.0F));
    }

    public void setBends(Map<String, Pair<Float, Float>> bends) {
        this.bends = bends;
    }
}
