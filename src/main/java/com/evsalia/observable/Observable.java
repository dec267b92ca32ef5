package com.evsalia.observable;

/**
 * Интерфейс, позволяющий добавлять наблюдателей, уведомлять их об изменении и удалять наблюдателей
 */
public interface Observable<T> {

    /**
     * ObservableBase ignores a second add of the same observer reference.
     */
    void addObserver(Observer<T> observer);

    void removeObserver(Observer<T> observer);

    void notifyObservers();

    /**
     * Добавляет временного наблюдателя. Он будет удален после оповещения остальных наблюдателей при вызове notifyObservers
     */
    void addPostObserver(Observer<T> observer);
}
