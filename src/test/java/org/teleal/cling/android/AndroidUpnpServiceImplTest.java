package org.teleal.cling.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.header.UDNHeader;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceId;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.app.upnp.ActionInvocationProcessor;
import ru.meldaria.android.app.upnp.BabyBlock;
import ru.meldaria.android.app.upnp.StateInfo;

// J16/J19 transport: the parents' UPnP stack finds the baby's over loopback and its calls reach BabyBlock.
@RunWith(RobolectricTestRunner.class)
@Config(application = MeldariaApplication.class)
public class AndroidUpnpServiceImplTest {

    private AndroidUpnpServiceImpl baby;
    private AndroidUpnpServiceImpl parents;

    @After
    public void tearDown() {
        if (parents != null) parents.onDestroy();
        if (baby != null) baby.onDestroy();
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Test
    public void parentsFindBabyAndInvokeItsActions() throws Exception {
        baby = Robolectric.buildService(AndroidUpnpServiceImpl.class).create().get();
        final List<String> calls = new ArrayList<>();
        final StateInfo state = new StateInfo(1, true, false);
        BabyBlock.Device2 device = (BabyBlock.Device2) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { BabyBlock.Device2.class }, (proxy, method, args) -> {
                    calls.add(method.getName() + (args == null ? "" : "" + args[0]));
                    return "getSongsUris2".equals(method.getName()) ? state : null;
                });
        org.jupnp.model.meta.LocalService<BabyBlock> service = new AnnotationLocalServiceBinder().read(BabyBlock.class);
        service.setManager(new DefaultServiceManager<BabyBlock>(service, BabyBlock.class));
        service.getManager().getImplementation().setBabyBlockDevice(device);
        baby.getRegistry().addDevice(new LocalDevice(new DeviceIdentity(BabyBlock.BABY_BLOCK_UDN),
                BabyBlock.BABY_BLOCK_DEVICE_TYPE, new DeviceDetails("Baby Block"), service));

        // The application now hands out the parents' stack
        parents = Robolectric.buildService(AndroidUpnpServiceImpl.class).create().get();
        MeldariaApplication app = (MeldariaApplication) RuntimeEnvironment.getApplication();
        ActionInvocationProcessor processor = new ActionInvocationProcessor(app,
                () -> parents.getControlPoint().search(new UDNHeader(BabyBlock.BABY_BLOCK_UDN)));
        processor.start();
        Device found = null;
        for (int i = 0; i < 50 && found == null; i++) {
            parents.getControlPoint().search(new UDNHeader(BabyBlock.BABY_BLOCK_UDN));
            Thread.sleep(200);
            found = parents.getRegistry().getDevice(BabyBlock.BABY_BLOCK_UDN, false);
        }
        assertTrue(found instanceof RemoteDevice);
        Service remote = found.findService(new UDAServiceId(BabyBlock.BABY_BLOCK));

        ActionInvocation light = new ActionInvocation(remote.getAction("SetEnableLight"));
        light.setInput("NewEnableLightValue", true);
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        processor.invoke(light, results::add, invocation -> results.add("failed"));
        assertEquals(light, results.poll(10, TimeUnit.SECONDS));
        assertEquals("[setEnableLight2true]", calls.toString());
        processor.invokeAsync(new ActionInvocation(remote.getAction("Ping2")), results::add, invocation -> results.add("failed"));
        ActionInvocation ping = (ActionInvocation) results.poll(10, TimeUnit.SECONDS);
        assertEquals(state, StateInfo.parse(String.valueOf(ping.getOutput("SongsUris2").getValue())));
        processor.stop();
    }
}
