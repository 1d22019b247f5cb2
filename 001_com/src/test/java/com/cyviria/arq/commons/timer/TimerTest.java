/*
 * Deploys two singleton timer beans with MBean controllers and checks the timer framework. A bean
 * instance, even a generated subclass, maps back to its controller. An action that throws once
 * keeps being scheduled. A running timer obeys its controller's JMX attributes and stops when
 * disabled. The beans count their runs in static counters that the tests poll.
 */
package com.cyviria.arq.commons.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ejb.Local;
import javax.ejb.Singleton;
import javax.ejb.TimerService;
import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import javassist.util.proxy.ProxyFactory;

import org.junit.Test;

import com.cyviria.arq.commons.Deployment;
import com.cyviria.arq.commons.mbeans.annotations.MBean;
import com.cyviria.arq.commons.timer.abstracts.TimerController;
import com.cyviria.arq.commons.timer.annotations.TimerControllerProperties;
import com.cyviria.arq.commons.timer.ejb.impl.EJBTimerImpl;
import com.cyviria.arq.commons.timer.ejb.services.EJBTimerService;

public class TimerTest {

	/**
	 * Static because the container creates the bean; tests only see runs through this counter.
	 */
	static final AtomicInteger RUNS = new AtomicInteger();

	@Local
	public interface ReportTimerService extends EJBTimerService {
	}

	/** Two other interfaces come first: the timer interface is found after them. */
	@Singleton
	public static class ReportTimerBean extends EJBTimerImpl implements Serializable, Cloneable, ReportTimerService {
		private static final long serialVersionUID = 1L;

		@Override
		public void executeTimerAction() {
			RUNS.incrementAndGet();
		}
	}

	/** Its delay of 5 s is overridden by ReportTimerService.delay=1000 in the default properties. */
	@MBean
	@TimerControllerProperties(enableOnStart = true, delayInterval = 5000)
	public static class ReportTimerController extends TimerController {
		public ReportTimerController() {
			// The timer interface passed here is the key the test later gives
			// getControllerForClass.
			super(ReportTimerService.class);
		}
	}

	static final AtomicInteger FAILING_RUNS = new AtomicInteger();

	@Local
	public interface FailingTimerService extends EJBTimerService {
	}

	/** Its action throws on its first run. */
	@Singleton
	public static class FailingTimerBean extends EJBTimerImpl implements FailingTimerService {
		@Override
		public void executeTimerAction() {
			// The first call throws; every later call returns normally.
			if (FAILING_RUNS.incrementAndGet() == 1) {
				throw new IllegalStateException("first run fails");
			}
		}
	}

	@MBean
	@TimerControllerProperties(enableOnStart = true, delayInterval = 1000)
	public static class FailingTimerController extends TimerController {
		public FailingTimerController() {
			super(FailingTimerService.class);
		}
	}

	private static void assertRunsTwiceWithinSixSeconds(AtomicInteger runs) throws InterruptedException {
		// Polls every 100 ms for up to six seconds until two runs are counted.
		long deadline = System.currentTimeMillis() + 6000;
		while (runs.get() < 2 && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		assertTrue("runs: " + runs.get(), runs.get() >= 2);
	}

	@Test
	public void aTimerBeanLeadsToItsController() throws Exception {
		Deployment.deploy();
		// A subclass of the bean class, as the container makes, that is also a TimerService.
		ProxyFactory factory = new ProxyFactory();
		factory.setSuperclass(ReportTimerBean.class);
		factory.setInterfaces(new Class[] { TimerService.class });
		// Instantiated through the no-argument constructor inherited from the bean.
		TimerService bean = (TimerService) factory.createClass().getDeclaredConstructor().newInstance();
		TimerControllersManager controllers = TimerControllersManager.getInstance();
		// Both lookups must give the same controller object.
		assertSame(controllers.getControllerForClass(ReportTimerService.class), controllers.getControllerForTimer(bean));
	}

	@Test
	public void anActionThatThrowsOnceIsScheduledAgain() throws Exception {
		Deployment.deploy();
		// A second run proves the failure did not cancel the schedule.
		assertRunsTwiceWithinSixSeconds(FAILING_RUNS);
	}

	@Test
	public void theActionRunsEverySecondUntilTheTimerIsDisabled() throws Exception {
		Deployment.deploy();
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// The name is built from the shop prefix, the package and the controller's simple name.
		ObjectName name = new ObjectName("shop.com.cyviria.arq.commons.timer:Name=shop-ReportTimerController,Type=ReportTimerController");

		assertRunsTwiceWithinSixSeconds(RUNS);
		assertEquals("Running", server.getAttribute(name, "status"));

		// 500 is below the 1000 ms floor, so the attribute keeps 1000.
		server.setAttribute(name, new Attribute("delayInterval", "500"));
		assertEquals("a delay under 1000 is refused", "1000", server.getAttribute(name, "delayInterval"));

		server.invoke(name, "disableTimer", new Object[0], new String[0]);
		// Waits out one interval so a run already due can finish before counting.
		Thread.sleep(1200);
		int runs = RUNS.get();
		// 2200 ms covers two more one-second intervals, so any run still scheduled would show.
		Thread.sleep(2200);
		assertEquals(runs, RUNS.get());
	}
}
