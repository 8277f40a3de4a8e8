package tw.com.ralvivan.imove.component.assistant;

import java.util.List;

/**
 * Reorderable list shown alongside the destination; its contents are replaced via setList.
 */
public interface ITransportAdapter<T> {
	
	public void insert(T object, int index);

	public void addItem(T onItem, int index);

	public List<T> getList();

	public void remove(int index);

	public void setList(List<T> list);

	public void notifyDataSetChanged();

	public T getItem(int position);

}
