/*
 * Binder interface with two calls, test and send, in the shape AIDL generates. Stub is the service
 * side: onTransact checks the interface token and dispatches on the transaction code to the
 * implementation. Proxy is the client side: it writes the token and arguments into a Parcel,
 * transacts, and reads the reply. asInterface picks between a local Stub and a Proxy, so callers
 * use one interface either way.
 */
package com.seltatro.utils.notification;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface INotificationSender extends IInterface {
	public static abstract class Stub extends Binder implements
			INotificationSender {
		private static final String DESCRIPTOR = "com.seltatro.utils.notification.INotificationSender";
		/**
		 * Codes must match between Proxy and Stub; send is one above test.
		 */
		static final int TRANSACTION_test = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_send = IBinder.FIRST_CALL_TRANSACTION + 1;

		private static class Proxy implements INotificationSender {

			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public boolean test() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_test, _data, _reply,
							0);
					// Rethrows any exception the remote side wrote into the reply, before the
					// result is read.
					_reply.readException();
					// The boolean crosses as an int; any non-zero value reads as true.
					_result = _reply.readInt() != 0;
				} finally {
					// Recycled in finally so both Parcels go back to the pool even when transact
					// or readException throws.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void send(String tag, String value) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// tag is written before value; onTransact reads them in this same order.
					_data.writeString(tag);
					_data.writeString(value);
					mRemote.transact(Stub.TRANSACTION_send, _data, _reply,
							0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		public Stub() {
			// Registers this object under DESCRIPTOR so queryLocalInterface finds it for callers
			// in the same process.
			attachInterface(this, DESCRIPTOR);
		}

		public static INotificationSender asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj
					.queryLocalInterface(DESCRIPTOR);
			// A local object of the right type is used directly, skipping Parcel marshalling.
			if (((iin != null) && (iin instanceof INotificationSender))) {
				return ((INotificationSender) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data,
				android.os.Parcel reply, int flags) throws RemoteException {
			switch (code) {
			// Answers the framework's descriptor query with DESCRIPTOR.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_test: {
				// Throws SecurityException when the caller's token differs from DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.test();
				reply.writeNoException();
				// true becomes 1 and false 0, matching the read in Proxy.test.
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_send: {
				data.enforceInterface(DESCRIPTOR);
				// Java evaluates arguments left to right, so the first readString is tag and the
				// second is value.
				this.send(data.readString(), data.readString());
				reply.writeNoException();
				return true;
			}
			default: {
				// Unknown codes fall through to Binder's default handling.
				return super.onTransact(code, data, reply, flags);
			}
			}
		}
	}

	public boolean test() throws RemoteException;

	public void send(String tag, String value) throws RemoteException;

}
