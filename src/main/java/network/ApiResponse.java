package network;

/** The billing server's answer: code 0 with data on success, else a code and a message. */
public class ApiResponse<T> {
    public int code;
    public String msg;
    public T data;
}
