/*
 * Bundles an IntentSender with an optional fill-in Intent, a request code and flags, and makes
 * them Parcelable. The Builder starts the optional parts at null, 0 and 0, and build() passes them
 * unchanged to the primary constructor. writeToParcel writes the four fields in a fixed order that
 * the Parcel constructor reads back in the same order, so the two must change together.
 */
package app.launch

import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable

public class LaunchRequest public constructor(
    public val intentSender: IntentSender,
    public val intent: Intent?,
    public val requestCode: Int,
    public val flags: Int
) : Parcelable {

    public class Builder public constructor(private val intentSender: IntentSender) {
        private var intent: Intent? = null
        private var requestCode = 0
        private var flags = 0

        public fun build(): LaunchRequest {
            return LaunchRequest(intentSender, intent, requestCode, flags)
        }

        public fun setIntent(intent: Intent?): Builder {
            this.intent = intent
            return this
        }

        /**
         * Flags come first here but requestCode comes first in the constructor, so callers must
         * match arguments by name, not by position.
         */
        public fun setFlagsAndRequestCode(flags: Int, requestCode: Int): Builder {
            this.flags = flags
            this.requestCode = requestCode
            return this
        }
    }

    /**
     * The !! makes a parcel whose first entry is null throw a NullPointerException instead of
     * producing a request without a sender.
     */
    public constructor(parcel: Parcel) : this(
        parcel.readParcelable(IntentSender::class.java.classLoader)!!,
        parcel.readParcelable(Intent::class.java.classLoader),
        parcel.readInt(),
        parcel.readInt()
    )

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(intentSender, flags)
        dest.writeParcelable(intent, flags)
        dest.writeInt(requestCode)
        // this.flags is the stored field, while the bare flags used above is the writeToParcel
        // parameter that controls how the nested parcelables are written.
        dest.writeInt(this.flags)
    }

    public companion object {
        @JvmField
        public val CREATOR: Parcelable.Creator<LaunchRequest> = object : Parcelable.Creator<LaunchRequest> {
            override fun createFromParcel(inParcel: Parcel): LaunchRequest = LaunchRequest(inParcel)
            override fun newArray(size: Int): Array<LaunchRequest?> = arrayOfNulls(size)
        }
    }
}
