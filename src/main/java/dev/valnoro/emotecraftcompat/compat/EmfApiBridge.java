/*
 * Reaches an optional animation library's API through reflection, so the mod can call it without a
 * compile-time dependency. resolve looks up two condition-registration methods and four per-entity
 * lock and pause methods. A method that cannot be found stays null, and invoke turns a call on a
 * null method into a plain false. A separate static lookup, resolved lazily once and shared by all
 * instances, reports which player the library is currently animating.
 */
package dev.valnoro.emotecraftcompat.compat;

import dev.valnoro.emotecraftcompat.EmotecraftCompatMod;

import java.lang.reflect.Method;
import java.util.function.Function;

import net.minecraft.world.entity.player.Player;

final class EmfApiBridge {
    private static final String API_CLASS = "traben.entity_model_features.EMFAnimationApi";
    private static final String ENTITY_CLASS = "traben.entity_model_features.utils.EMFEntity";
    private static final String ANIMATION_CONTEXT_CLASS =
            "traben.entity_model_features.models.animation.EMFAnimationEntityContext";

    /**
     * Guarded by the synchronized resolveAnimationContext; once true, the lookup result in
     * currentEntityMethod is final, even if it is null.
     */
    private static boolean contextResolved;
    private static Method currentEntityMethod;

    private final Method registerPauseCondition;
    private final Method registerVanillaModelCondition;
    private final Method lockVanillaModel;
    private final Method unlockVanillaModel;
    private final Method pauseAnimations;
    private final Method resumeAnimations;

    private EmfApiBridge(
            Method registerPauseCondition,
            Method registerVanillaModelCondition,
            Method lockVanillaModel,
            Method unlockVanillaModel,
            Method pauseAnimations,
            Method resumeAnimations) {
        this.registerPauseCondition = registerPauseCondition;
        this.registerVanillaModelCondition = registerVanillaModelCondition;
        this.lockVanillaModel = lockVanillaModel;
        this.unlockVanillaModel = unlockVanillaModel;
        this.pauseAnimations = pauseAnimations;
        this.resumeAnimations = resumeAnimations;
    }

    /**
     * With every method null, all four per-entity wrappers return false without calling anything,
     * and both registration getters return null.
     */
    static EmfApiBridge unavailable() {
        return new EmfApiBridge(null, null, null, null, null, null);
    }

    static EmfApiBridge resolve(ClassLoader classLoader) throws ReflectiveOperationException {
        // Passing false loads the class without running its static initializers. If the library is
        // absent, ClassNotFoundException propagates to the caller instead of being caught.
        Class<?> apiClass = Class.forName(API_CLASS, false, classLoader);
        Method pauseCondition = findMethod(apiClass, "registerPauseCondition", Function.class);
        Method vanillaModelCondition =
                findMethod(apiClass, "registerVanillaModelCondition", Function.class);

        // Per-entity lock and pause methods of the legacy API; missing ones stay null.
        Method lock = null;
        Method unlock = null;
        Method pause = null;
        Method resume = null;
        // A failure to load the entity class is caught here so the two condition methods found
        // above are still returned. In that case all four per-entity methods stay null.
        try {
            Class<?> entityClass = Class.forName(ENTITY_CLASS, false, classLoader);
            lock = findMethod(apiClass, "lockEntityToVanillaModel", entityClass);
            unlock = findMethod(apiClass, "unlockEntityToVanillaModel", entityClass);
            pause = findMethod(apiClass, "pauseAllCustomAnimationsForEntity", entityClass);
            resume = findMethod(apiClass, "resumeAllCustomAnimationsForEntity", entityClass);
        } catch (ReflectiveOperationException exception) {
            EmotecraftCompatMod.LOGGER.warn("Failed to resolve the legacy EMF entity API", exception);
        }

        return new EmfApiBridge(
                pauseCondition,
                vanillaModelCondition,
                lock,
                unlock,
                pause,
                resume);
    }

    Method pauseConditionRegistration() {
        return registerPauseCondition;
    }

    Method vanillaModelConditionRegistration() {
        return registerVanillaModelCondition;
    }

    boolean lockVanillaModel(Player player) throws ReflectiveOperationException {
        return invoke(lockVanillaModel, player);
    }

    boolean unlockVanillaModel(Player player) throws ReflectiveOperationException {
        return invoke(unlockVanillaModel, player);
    }

    boolean pauseAnimations(Player player) throws ReflectiveOperationException {
        return invoke(pauseAnimations, player);
    }

    boolean resumeAnimations(Player player) throws ReflectiveOperationException {
        return invoke(resumeAnimations, player);
    }

    // The player EMF is currently animating, or null if unknown or not a player.
    static Player currentAnimatedPlayer() {
        resolveAnimationContext();
        if (currentEntityMethod == null) {
            return null;
        }

        try {
            // getEMFEntity is called as a static method, hence the null receiver. A null result or
            // a non-player entity both yield null.
            Object entity = currentEntityMethod.invoke(null);
            return entity instanceof Player player ? player : null;
        } catch (ReflectiveOperationException exception) {
            return null;
        }
    }

    private static synchronized void resolveAnimationContext() {
        if (contextResolved) {
            return;
        }
        // Set before the lookup so a failed lookup is never retried; later calls return at once.
        contextResolved = true;

        try {
            // Single-argument forName uses the class loader that defined this class, not the
            // loader that was passed to resolve.
            currentEntityMethod =
                    Class.forName(ANIMATION_CONTEXT_CLASS).getMethod("getEMFEntity");
        } catch (ReflectiveOperationException | SecurityException exception) {
            currentEntityMethod = null;
        }
    }

    private static Method findMethod(Class<?> owner, String name, Class<?>... parameterTypes) {
        try {
            // getMethod only sees public methods, inherited ones included. Any lookup failure
            // becomes null rather than an exception.
            return owner.getMethod(name, parameterTypes);
        } catch (ReflectiveOperationException | SecurityException exception) {
            return null;
        }
    }

    private static boolean invoke(Method method, Player player)
            throws ReflectiveOperationException {
        // Only a Boolean.TRUE result counts as success, so a null or non-Boolean return gives
        // false. An exception thrown inside the target surfaces as InvocationTargetException.
        return method != null && Boolean.TRUE.equals(method.invoke(null, player));
    }
}
