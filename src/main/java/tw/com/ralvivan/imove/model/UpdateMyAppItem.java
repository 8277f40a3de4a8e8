package tw.com.ralvivan.imove.model;

/**
 * Empty class with no fields or methods; it adds nothing to Object.
 */
public class UpdateMyAppItem {
}
