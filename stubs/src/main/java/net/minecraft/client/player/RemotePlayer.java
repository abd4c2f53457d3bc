// Stand-in for Minecraft's RemotePlayer, with the IAnimatedPlayer that Player Animator's mixin
// adds in play; the game's own class is used there.
package net.minecraft.client.player;

import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;

public class RemotePlayer extends AbstractClientPlayer implements IAnimatedPlayer {
    private final AnimationApplier animation = new AnimationApplier();

    @Override
    public AnimationApplier playerAnimator_getAnimation() {
        return animation;
    }
}
