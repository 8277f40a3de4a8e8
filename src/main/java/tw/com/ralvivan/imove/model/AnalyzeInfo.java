/*
 * Adds no fields or methods of its own, so it is Basic under its own type name.
 */
package tw.com.ralvivan.imove.model;

public class AnalyzeInfo extends Basic{
}
