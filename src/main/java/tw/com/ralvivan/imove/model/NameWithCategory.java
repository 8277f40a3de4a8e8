/*
 * Same id and name as Name, under a separate type name.
 */
package tw.com.ralvivan.imove.model;

public class NameWithCategory extends Name {
}
