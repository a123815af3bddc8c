package app.service.forum;

/** A forum server's answer: success, its data, or the server's message. */
public class ServiceResult<T> {
    public boolean success;
    public T data;
    public String message;
}
