/*
 * Queued volume command: execute sends the volume through DmpHelper and stores a nonzero return as
 * the id that completeCommand matches against the reply.
 */
package com.belrobex.dixim.android.upnp.controlpoint;

import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;

class SetVolumeRequest extends AvTransportController.VolumeCommand {
    final AvTransportController controller;

    SetVolumeRequest(final AvTransportController controller,
                     final int volume) {
        controller.super(volume);
        this.controller = controller;
    }

    @Override
    public void execute() {
        int code = DmpHelper.requestSetVolume(controller, volume);
        if (code != 0) {
            this.setCommandId(code);
        }
    }
}
