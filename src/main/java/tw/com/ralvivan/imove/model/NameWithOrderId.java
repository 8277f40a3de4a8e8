/*
 * Adds no field to Name; only its type name differs.
 */
package tw.com.ralvivan.imove.model;

public class NameWithOrderId extends Name {
}
