/*
 * Tests the handler the mixin runs at the start of setupAnim. While the player emotes, each outer
 * layer records its limb as its source with an arm offset and gets a bend mutator; after the stop,
 * the sources are cleared. An entity that is not a client player is left untouched, even though
 * its UUID is marked as emoting.
 */
package dev.valnoro.emotecraftcompat.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.valnoro.emotecraftcompat.ExampleClient;
import dev.valnoro.emotecraftcompat.compat.PlayerAnimatorBendCompat;
import dev.valnoro.emotecraftcompat.compat.PlayerAnimatorBendCompat.LayerSource;
import dev.valnoro.emotecraftcompat.state.EmoteStateManager;

import io.github.kosmx.bendylib.impl.BendableCuboid;
import io.github.kosmx.emotes.api.events.client.ClientEmoteEvents;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PlayerModelLayerBendMixinTest {

    @BeforeAll
    static void trackEmotes() {
        EmoteStateManager.register();
    }

    /**
     * The order matches the sources and offsets lists in the first test.
     */
    private static List<ModelPart> layers(PlayerModelLayerBendMixin<LivingEntity> model) {
        return List.of(model.jacket, model.rightSleeve, model.leftSleeve, model.rightPants, model.leftPants);
    }

    @Test
    void layersFollowTheirLimbsWhileThePlayerEmotes() throws ReflectiveOperationException {
        // Both model widths run with a fresh player each, so one pass's emote state cannot affect
        // the other.
        for (boolean slim : new boolean[] {false, true}) {
            PlayerModelLayerBendMixin<LivingEntity> model = ExampleClient.playerModel(slim);
            RemotePlayer player = new RemotePlayer();
            ClientEmoteEvents.EMOTE_PLAY.invoker().onEmotePlay(null, 0.0F, player.getUUID());
            ExampleClient.setupAnim(model, player);

            // The expected arm offset is 0.998 for wide arms and 0.499 for slim ones; the right
            // sleeve's is negative, and the jacket and pants get 0.
            float arm = slim ? 0.499F : 0.998F;
            List<ModelPart> sources = List.of(model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg);
            List<Float> offsets = List.of(0.0F, -arm, arm, 0.0F, 0.0F);
            for (int i = 0; i < 5; i++) {
                ModelPart layer = layers(model).get(i);
                assertEquals(new LayerSource(sources.get(i), offsets.get(i)), PlayerAnimatorBendCompat.getLayerSource(layer));
                BendableCuboid bend = (BendableCuboid) layer.cubes.get(0).getAndActivateMutator("bend");
                // Index 0 is the jacket, which bends DOWN; the sleeves and pants bend UP.
                assertEquals(i == 0 ? Direction.DOWN : Direction.UP, bend.getBendDirection());
            }

            ClientEmoteEvents.EMOTE_STOP.invoker().onEmoteStop(null, player.getUUID());
            // setupAnim runs again because the sources are cleared by the handler, not by the stop
            // event itself.
            ExampleClient.setupAnim(model, player);
            for (ModelPart layer : layers(model)) {
                assertNull(PlayerAnimatorBendCompat.getLayerSource(layer));
            }
        }
    }

    @Test
    void entityThatIsNotAClientPlayerIsLeftAlone() throws ReflectiveOperationException {
        PlayerModelLayerBendMixin<LivingEntity> model = ExampleClient.playerModel(false);
        // A plain LivingEntity, not a RemotePlayer, though its UUID is marked as emoting.
        LivingEntity entity = new LivingEntity() {};
        ClientEmoteEvents.EMOTE_PLAY.invoker().onEmotePlay(null, 0.0F, entity.getUUID());
        ExampleClient.setupAnim(model, entity);

        for (ModelPart layer : layers(model)) {
            assertNull(PlayerAnimatorBendCompat.getLayerSource(layer));
            // No bend mutator is registered for it either.
            assertFalse(layer.cubes.get(0).hasMutator("bend"));
        }
    }
}
