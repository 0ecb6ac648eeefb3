package reflect;

/**
 * Subclassed anonymously so that the subclass's runtime type can be captured.
 */
public abstract class TypeReference {
}
