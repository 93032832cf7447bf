package com.belrobex.dixim.android.upnp.controlpoint;

import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;

// Wrap up the "play" request in a class so we can use it later if
// necessary
class PlayRequest extends AvTransportController.PendingCommand {
    final AvTransportController controller;

    PlayRequest(final AvTransportController controller, final String action) {
        controller.super(action);
        this.controller = controller;
    }

    /**
     * A zero code from requestPlay leaves the id at -1, so no reply can match this command.
     */
    @Override
    public void execute() {
        int code = DmpHelper.requestPlay(controller);
        if (code != 0) {
            this.setCommandId(code);
        }
    }
}
