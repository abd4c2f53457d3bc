// Stand-in for EMF's EMFEntity marker, which EMF mixes into every entity in play.
package traben.entity_model_features.utils;

public interface EMFEntity {}
