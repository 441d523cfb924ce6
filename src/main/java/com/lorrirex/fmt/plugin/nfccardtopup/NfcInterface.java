/*
 * Callbacks for NFC reader events (card powered, protocol set, transmit progress, reader closed,
 * ready to scan), plus the Activity the implementer supplies.
 */
package com.lorrirex.fmt.plugin.nfccardtopup;

import android.app.Activity;

public interface NfcInterface {
    Activity getActivity();

    void onCardPowered(NfcReader.PowerResult res);

    void onProtocolDone(NfcReader.SetProtocolResult res);

    void onTransmitUpdated(byte[] bytesSent, byte[] bytesRecv, int pos);

    void onTransmitUpdated(NfcReader.TransmitProgress res);

    void onReaderClosed();

    void onReadyToScan();
}
