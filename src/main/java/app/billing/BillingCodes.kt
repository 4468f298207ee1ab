package app.billing

/** The outcome of a purchase as Dart is told it; store failures pass their own response code. */
enum class PurchaseCode(val code: Int) { VerifySuccess(10000), VerifyFailed(10001), None(10002) }

enum class RestoreCode(val code: Int) { Success(0), Failed(1), NoPurchased(2) }
