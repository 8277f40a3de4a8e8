/*
 * Destination side of the drag contract: insertion at a position and full list access.
 */
package tw.com.ralvivan.imove.component.assistant;

import java.util.List;

public interface IDestinationAdapter<T> {
	
	public void addItem(T item, int position);
	public void addItem(T item);
	public void removeItem(int position);
	public List<T> getList();
	public void setList(List<T> list);
	
	
}
