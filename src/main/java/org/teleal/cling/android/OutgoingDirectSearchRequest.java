package org.teleal.cling.android;

import org.jupnp.model.Constants;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.message.OutgoingDatagramMessage;
import org.jupnp.model.message.UpnpRequest;
import org.jupnp.model.message.header.HostHeader;
import org.jupnp.model.message.header.MANHeader;
import org.jupnp.model.message.header.MXHeader;
import org.jupnp.model.message.header.UpnpHeader;
import org.jupnp.model.types.NotificationSubtype;

/**
 * An M-SEARCH like OutgoingSearchRequest, sent to one address (the Wi-Fi gateway) instead of the
 * multicast group.
 */
public class OutgoingDirectSearchRequest extends OutgoingDatagramMessage<UpnpRequest> {

	public OutgoingDirectSearchRequest(String ip, UpnpHeader searchTarget, int mxSeconds) {
		super(new UpnpRequest(UpnpRequest.Method.MSEARCH), ModelUtil.getInetAddressByName(ip),
				Constants.UPNP_MULTICAST_PORT);

		getHeaders().add(UpnpHeader.Type.MAN, new MANHeader(NotificationSubtype.DISCOVER.getHeaderString()));
		getHeaders().add(UpnpHeader.Type.MX, new MXHeader(mxSeconds));
		getHeaders().add(UpnpHeader.Type.ST, searchTarget);
		getHeaders().add(UpnpHeader.Type.HOST, new HostHeader());
	}
}
