// Stand-in for EMF's animation API, with one host-facing step for EMF animating an entity in a
// frame; EMF's own class is used in play.
package traben.entity_model_features;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import traben.entity_model_features.models.animation.EMFAnimationEntityContext;
import traben.entity_model_features.utils.EMFEntity;

public final class EMFAnimationApi {
    private static final List<Function<EMFEntity, Boolean>> PAUSE_CONDITIONS = new ArrayList<>();
    private static final List<Function<EMFEntity, Boolean>> VANILLA_MODEL_CONDITIONS = new ArrayList<>();
    private static final Set<EMFEntity> LOCKED = new HashSet<>();
    private static final Set<EMFEntity> PAUSED = new HashSet<>();

    public static boolean registerPauseCondition(Function<EMFEntity, Boolean> condition) {
        return PAUSE_CONDITIONS.add(condition);
    }

    public static boolean registerVanillaModelCondition(Function<EMFEntity, Boolean> condition) {
        return VANILLA_MODEL_CONDITIONS.add(condition);
    }

    public static boolean lockEntityToVanillaModel(EMFEntity entity) {
        return LOCKED.add(entity);
    }

    public static boolean unlockEntityToVanillaModel(EMFEntity entity) {
        return LOCKED.remove(entity);
    }

    public static boolean pauseAllCustomAnimationsForEntity(EMFEntity entity) {
        return PAUSED.add(entity);
    }

    public static boolean resumeAllCustomAnimationsForEntity(EMFEntity entity) {
        return PAUSED.remove(entity);
    }

    /**
     * EMF has no such method: this stub returns a label for the case that applies, from the lock
     * and pause sets and the registered conditions, so a locked entity that is also paused gives
     * "vanilla model, paused" and a condition returning null counts as false.
     */
    public static String animate(EMFEntity entity) {
        EMFAnimationEntityContext.setEMFEntity(entity);
        boolean vanillaModel = LOCKED.contains(entity) || holds(VANILLA_MODEL_CONDITIONS, entity);
        boolean paused = PAUSED.contains(entity) || holds(PAUSE_CONDITIONS, entity);
        if (!vanillaModel && !paused) {
            return "custom animation";
        }
        return vanillaModel ? (paused ? "vanilla model, paused" : "vanilla model") : "paused";
    }

    private static boolean holds(List<Function<EMFEntity, Boolean>> conditions, EMFEntity entity) {
        return conditions.stream().anyMatch(condition -> Boolean.TRUE.equals(condition.apply(entity)));
    }
}
