package channel

interface ChannelCallback<T> {
    fun onSuccess(response: T)
    fun onFail(code: Int, errMsg: String?, errThrowable: Throwable?)
}
