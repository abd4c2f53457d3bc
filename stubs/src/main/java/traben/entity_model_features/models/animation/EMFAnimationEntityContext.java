// Stand-in for EMF's animation context; in play EMF sets the entity it animates.
package traben.entity_model_features.models.animation;

import traben.entity_model_features.utils.EMFEntity;

public final class EMFAnimationEntityContext {
    private static EMFEntity emfEntity;

    public static EMFEntity getEMFEntity() {
        return emfEntity;
    }

    public static void setEMFEntity(EMFEntity entity) {
        emfEntity = entity;
    }
}
