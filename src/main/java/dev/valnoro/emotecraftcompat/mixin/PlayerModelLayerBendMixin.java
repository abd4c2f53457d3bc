/*
 * Ties the player model's outer skin layers to the limbs they cover while an emote plays. At the
 * start of every setupAnim call, an emoting client player has each layer (jacket, sleeves, pants)
 * given its source part and side offset, and a named bend mutator, through
 * PlayerAnimatorBendCompat. Any other player has those links removed. Non-player entities are left
 * untouched.
 */
package dev.valnoro.emotecraftcompat.mixin;

import dev.valnoro.emotecraftcompat.compat.PlayerAnimatorBendCompat;
import dev.valnoro.emotecraftcompat.state.EmoteStateManager;

import java.util.function.Function;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PlayerModel.class, priority = 100)
public abstract class PlayerModelLayerBendMixin<T extends LivingEntity> extends HumanoidModel<T> {
    /**
     * Shadowed PlayerModel fields: the five outer layer parts, plus slim, which selects the narrow
     * arm model and halves the sleeve offset below.
     */
    @Shadow @Final public ModelPart jacket;
    @Shadow @Final public ModelPart rightSleeve;
    @Shadow @Final public ModelPart leftSleeve;
    @Shadow @Final public ModelPart rightPants;
    @Shadow @Final public ModelPart leftPants;
    @Shadow private boolean slim;

    /**
     * Needed only to compile against HumanoidModel's constructor, because Mixin merges this class
     * into PlayerModel rather than instantiating it.
     */
    protected PlayerModelLayerBendMixin(ModelPart root, Function<ResourceLocation, RenderType> renderType) {
        super(root, renderType);
    }

    @Inject(
            method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
            at = @At("HEAD")
    )
    private void emotecraftCompat$prepareOuterLayers(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        // Emote state is keyed by player UUID, so other living entities rendered with this model
        // skip all layer handling.
        if (!(entity instanceof AbstractClientPlayer player)) {
            return;
        }

        boolean emoteActive = EmoteStateManager.isEmoteActive(player.getUUID());
        // Clearing every layer here stops a layer linked during an earlier emote from still
        // following its limb after the emote ends.
        if (!emoteActive) {
            PlayerAnimatorBendCompat.removeLayerSource(this.jacket);
            PlayerAnimatorBendCompat.removeLayerSource(this.rightSleeve);
            PlayerAnimatorBendCompat.removeLayerSource(this.leftSleeve);
            PlayerAnimatorBendCompat.removeLayerSource(this.rightPants);
            PlayerAnimatorBendCompat.removeLayerSource(this.leftPants);
            return;
        }

        // Sideways sleeve offset from the arm; slim arms use half the distance
        float armOffset = this.slim ? 0.499F : 0.998F;

        PlayerAnimatorBendCompat.setLayerSource(this.jacket, this.body, 0.0F);
        // Sleeves sit on opposite sides, so the signs differ: wide arms give -0.998 on the right
        // and 0.998 on the left.
        PlayerAnimatorBendCompat.setLayerSource(this.rightSleeve, this.rightArm, -armOffset);
        PlayerAnimatorBendCompat.setLayerSource(this.leftSleeve, this.leftArm, armOffset);
        PlayerAnimatorBendCompat.setLayerSource(this.rightPants, this.rightLeg, 0.0F);
        PlayerAnimatorBendCompat.setLayerSource(this.leftPants, this.leftLeg, 0.0F);

        // Mutators are registered after every source is set, each under its own layer name.
        PlayerAnimatorBendCompat.ensureBendMutator("jacket", this.jacket);
        PlayerAnimatorBendCompat.ensureBendMutator("rightSleeve", this.rightSleeve);
        PlayerAnimatorBendCompat.ensureBendMutator("leftSleeve", this.leftSleeve);
        PlayerAnimatorBendCompat.ensureBendMutator("rightPants", this.rightPants);
        PlayerAnimatorBendCompat.ensureBendMutator("leftPants", this.leftPants);
    }
}
