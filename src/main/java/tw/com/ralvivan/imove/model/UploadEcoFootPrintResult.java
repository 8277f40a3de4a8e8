package tw.com.ralvivan.imove.model;

/**
 * Adds nothing to Basic; it only gives that shape a type name of its own.
 */
public class UploadEcoFootPrintResult extends Basic {
}
