// Plain stand-in for the consentmanager CMP SDK's CmpError (a consent service, not rebuilt).
package net.consentmanager.sdk.common

enum class CmpError { RetriesFailed, LoadFailed }
