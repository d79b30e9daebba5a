/*
 * Queue interface that extends Collection with add, element, offer, peek, poll and remove.
 */
package com.valtavel.afinal.core;

import java.util.Collection;

/**
 * 队列的接口类
 * @param <E>
 * 
 */
public interface Queue<E> extends Collection<E> {
	boolean add(E object);

	E element();

	boolean offer(E object);

	E peek();

	E poll();

	E remove();
}
