/*
 * Key-value cache contract with a full lookup and a memory-only fast lookup.
 */
package ds.framework.io;

public interface InterfaceCache<S, T> {

    public boolean has(final S id);

    public T get(final S id);

    public T getFast(final S id);

    public T put(final S id, final T object);

    public void remove(final S id);
}
