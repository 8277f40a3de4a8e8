package tw.com.ralvivan.imove.component.assistant;

/**
 * Source side of the drag: items are added or removed by index.
 */
public interface ISourceAdapter<T> {
	
	public void addItem(T item, int position);
	public void addItem(T item);
	public void removeItem(int position);
	
}
