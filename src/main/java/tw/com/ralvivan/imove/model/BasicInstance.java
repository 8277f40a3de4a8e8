package tw.com.ralvivan.imove.model;

/**
 * A reply that carries only the fields of Basic.
 */
public class BasicInstance extends Basic {
}
