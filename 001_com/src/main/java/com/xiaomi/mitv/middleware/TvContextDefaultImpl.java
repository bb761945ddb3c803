/*
 * Supplies do-nothing managers for TvContext when getInstance cannot load the vendor
 * implementation class, so callers still get objects rather than null for the names registered
 * here. The constructor registers one fetcher per service name into TvContext's static map. Each
 * fetcher overrides getService itself, so the per-context cache in ServiceFetcher.getService is
 * skipped and every TvContext.getService call builds a fresh manager. Setters and commands report
 * false, getters return fixed defaults or null, and listener methods keep nothing.
 */
package com.xiaomi.mitv.middleware;

import android.view.SurfaceHolder;

//Only for best compatibility
public class TvContextDefaultImpl extends TvContext {
	/**
	 * Reports the storage source as current and no connected sources. getConnctedSourceList
	 * returns null rather than an empty array, so callers must null-check before iterating.
	 */
	public class InputSourceManagerDefaultImpl implements InputSourceManager {
		@Override
		public int getCurrentSource() {
			return E_INPUT_SOURCE_STORAGE;
		}

		@Override
		public boolean setCurrentSource(int source) {
			return false;
		}

		@Override
		public int[] getConnctedSourceList() {
			return null;
		}

		@Override
		public boolean isSourceConncted(int source) {
			return false;
		}

		@Override
		public boolean setCommonCommand(String command, String... args) {
			return false;
		}

		/**
		 * The listener is not stored, so no source callback is ever delivered from this manager;
		 * false tells the caller the add did not take effect.
		 */
		@Override
		public boolean addSourceStatusListener(OnSourceChangeListener listener) {
			return false;
		}
		
		@Override
		public boolean removeSourceStatusListener(OnSourceChangeListener listener) {
			return false;
		}
	}

	/**
	 * Every callback returns false and keeps no state, so handing this listener to any manager has
	 * no effect beyond the call itself.
	 */
	public class InputSourceManagerDefaultListenerImpl implements InputSourceManager.OnSourceChangeListener {
		@Override
		public boolean onSourceConnected(int source) {
			return false;
		}

		@Override
		public boolean onSourceRemoved(int source) {
			return false;
		}

		@Override
		public boolean onCurrentSourceChanged(int source) {
			return false;
		}

		@Override
		public boolean onSourceSingalStable(int source, boolean enable) {
			return false;
		}

		public boolean onSingalFirstStable(int source, boolean stable) {
			return false;
		}

		public boolean setCommonCommand(String command, String... args) {
			return false;
		}
	}

	/**
	 * Scanning never starts, so getCurScanningFreq stays 0. getCurrentChannel returns the
	 * interface's MAX_CHANNEL_INDEX constant while getChannelCount reports 255, and tuneChannel
	 * refuses every channel it is given.
	 */
	public class AtvManagerDefaultImpl implements AtvManager {
		@Override
		public boolean startAutoScanning() {
			return false;
		}

		@Override
		public boolean pauseAutoScanning() {
			return false;
		}

		@Override
		public boolean stopAutoScanning() {
			return false;
		}

		@Override
		public boolean resumeAutoScanning() {
			return false;
		}

		@Override
		public int getCurScanningFreq() {
			return 0;
		}

		@Override
		public int getCurrentChannel() {
			return MAX_CHANNEL_INDEX;
		}

		@Override
		public int getChannelCount() {
			return 255;
		}

		@Override
		public boolean tuneChannel(int channel) {
			return false;
		}

		@Override
		public boolean cleanChannelTable() {
			return false;
		}

		@Override
		public boolean setCommonCommand(String command, String... args) {
			return false;
		}

		/**
		 * ATV listeners are not stored, so channel-change callbacks never arrive through this
		 * manager.
		 */
		@Override
		public boolean addAtvListener(OnChannelChangeListener listener) {
			return false;
		}

		@Override
		public boolean removeAtvListener(OnChannelChangeListener listener){
			return false;
		}
	}

	/**
	 * The one manager here that yields a working object: each createTvPlayer call returns a
	 * distinct new TvPlayer, whose playback comes from MediaPlayer.
	 */
	public class TvPlayerManagerDefaultImpl implements PlayerManager {
		@Override
		public TvPlayer createTvPlayer() {
			return new TvPlayer();
		}

		@Override
		public boolean setCommonCommand(String command, String... args) {
			return false;
		}
	}

	public class CecManagerDefaultImpl implements CecManager {
		/**
		 * Reports no devices, as getCecDeviceName has no name for any.
		 */
		public int getCECDeviceCount(int deviceType) {
			return 0;
		}

		public String getCecDeviceName(int deviceType) {
			return null;
		}

		public boolean sendIRCodeToCECDevice(int keyType) {
			return false;
		}

		public boolean setCommonCommand(String command, String... args) {
			return false;
		}

		/**
		 * ARC is reported off and cannot be switched on, which agrees with querySupportCecArc
		 * returning false in the config manager below.
		 */
		@Override
		public boolean getCecArcStatus() {
			return false;
		}

		@Override
		public boolean setCecArcStatus(boolean enable) {
			return false;
		}
		/**
		 * Registration and removal do nothing; unlike the other managers' listener methods these
		 * return void, so the caller gets no signal that nothing was stored.
		 */
		@Override
		public void addCecStatusListener(CecManager.CecStatusListener cecStatusListener) {

		}
		@Override
		public void removeCecStatusListener(CecManager.CecStatusListener cecStatusListener) {

		}
	}
	
    /**
     * 3D is reported off for both the video and the display format. The setters and switch3DTo2D
     * fail, and init3DSettings does nothing, so it may be called at any point without effect.
     */
    public class ThreeDimensionManagerDefaultImpl implements ThreeDimensionManager {

        public int getVideo3DFormat() {
            return E_3D_OFF;
        }

        public int getDisplay3DFormat() {
            return E_3D_OFF;
        }

        public boolean setDisplay3DFormat(int format) {
            return false;
        }

        public boolean setOsd3DFormat(SurfaceHolder holder) {
            return false;
        }

        public boolean switch3DTo2D(int format) {
            return false;
        }

        public void init3DSettings() {
        }

        public boolean setCommonCommand(String commandName, String... parameters){
            return false;
        }
    }

    /**
     * Getters return -1 as a not-available marker. That value lies below every SCENE_MODE,
     * SND_MODE and COLOR_TEMP range, each of which starts at 0, so callers can tell it apart from
     * a real mode.
     */
    public class TvSettingsManagerDefaultImpl implements TvSettingsManager {

        @Override
        public boolean setSceneMode(int mode) {
            return false;
        }

        @Override
        public int getSceneMode() {
            return -1;
        }

        @Override
        public boolean setHue(int value) {
            return false;
        }

        @Override
        public int getHue() {
            return -1;
        }

        @Override
        public boolean setSaturation(int value) {
            return false;
        }

        @Override
        public int getSaturation() {
            return -1;
        }

        @Override
        public boolean setIntensity(int value) {
            return false;
        }

        @Override
        public int getIntensity() {
            return -1;
        }

        @Override
        public boolean setContrast(int value) {
            return false;
        }

        @Override
        public int getContrast() {
            return -1;
        }

        @Override
        public boolean setSharpness(int value) {
            return false;
        }

        @Override
        public int getSharpness() {
            return -1;
        }

        @Override
        public boolean resetPicture() {
            return false;
        }

        @Override
        public boolean setBacklight(int value) {
            return false;
        }

        @Override
        public int getBacklight() {
            return -1;
        }

        @Override
        public boolean setColorTemp(int mode) {
            return false;
        }

        @Override
        public int getColorTemp() {
            return -1;
        }

        @Override
        public boolean setSoundMode(int mode) {
            return false;
        }

        @Override
        public int getSoundMode() {
            return -1;
        }

        @Override
        public boolean resetSound() {
            return false;
        }

        @Override
        public boolean setSPDIFState(int state) {
            return false;
        }

        /**
         * Unlike the other getters, the SPDIF state is a real constant, PCM (0), not -1.
         */
        @Override
        public int getSPDIFState() {
            return SPDIF_OUTPUT_PCM;
        }

        @Override
        public boolean setExternalAMPState(boolean enable) {
            return false;
        }

        @Override
        public boolean getExternalAMPState() {
            return false;
        }

        @Override
        public boolean setCommonCommand(String commandName, String... parameters) {
            return false;
        }

    }
	
    /**
     * Reports a Qualcomm platform and a first-generation product using TvContext's constants.
     * Every query for source lists, modes, ports, player config and frequency ranges yields null
     * or -1, so callers must handle missing data rather than expect empty arrays.
     */
    public class TvConfigManagerDefaultImpl implements TvConfigManager {

        @Override
        public int getHardwarePlatform() {
            return VENDOR_COMPANY_QCOM;
        }

        @Override
        public int getProductGeneration() {
            return PRODUCT_MiTV_1;
        }

        @Override
        public int[] queryAllSourceList() {
            return null;
        }

        @Override
        public int getHdmiPort(int source) {
            return -1;
        }

        @Override
        public int[] queryAllSceneMode(int source) {
            return null;
        }

        @Override
        public int[] queryAllColorTempMode() {
            return null;
        }

        @Override
        public int[] queryAllSoundMode() {
            return null;
        }

        @Override
        public int[] queryAllAspectRatio(int source) {
            return null;
        }

        @Override
        public int[] queryAll3DMode() {
            return null;
        }

        @Override
        public boolean querySupportCecArc() {
            return false;
        }

        @Override
        public String getPlayerDataSourceConfig(int source, String... keys) {
            return null;
        }

        @Override
        public PlayerParameterPair[] getPlayerParameters(int source) {
            return null;
        }

        @Override
        public FreqRange getSourceFreqRange(int source) {
            return null;
        }

		/**
		 * A zero range for any attribute index.
		 */
		@Override
		public float queryPictureAttrRange(int item) {
			return 0;
		}
    }

	/**
	 * Each registerService call puts the fetcher into TvContext's static map, replacing any entry
	 * of the same name. Because these are plain ServiceFetcher subclasses rather than
	 * StaticServiceFetcher, each call also advances the static cache-index counter. Building a
	 * second instance re-registers all seven names and advances the counter again.
	 */
	public TvContextDefaultImpl() {
		registerService(SOURCE_SERVICE, new ServiceFetcher() {
			// Overriding getService instead of createService bypasses the cache slot assigned at
			// registration, so each lookup of this name returns a new
			// InputSourceManagerDefaultImpl.
			public Object getService(TvContext ctx) {
				return new InputSourceManagerDefaultImpl();
			}
		});
		registerService(ATV_SERVICE, new ServiceFetcher() {
			public Object getService(TvContext ctx) {
				return new AtvManagerDefaultImpl();
			}
		});
		registerService(PLAYER_SERVICE, new ServiceFetcher() {
			public Object getService(TvContext ctx) {
				return new TvPlayerManagerDefaultImpl();
			}
		});
		registerService(CEC_SERVICE, new ServiceFetcher() {
			public Object getService(TvContext ctx) {
				return new CecManagerDefaultImpl();
			}
		});
		registerService(T3D_SERVICE, new ServiceFetcher() {
			public Object getService(TvContext ctx) {
				return new ThreeDimensionManagerDefaultImpl();
			}
		});
		registerService(SETTING_SERVICE, new ServiceFetcher() {
			public Object getService(TvContext ctx) {
				return new TvSettingsManagerDefaultImpl();
			}
		});
        // DTV_SERVICE and PLAYERASSISTANT_SERVICE get no fetcher here, so with only these
        // registrations getService returns null for those names.
        registerService(CONFIG_SERVICE, new ServiceFetcher() {
            public Object getService(TvContext ctx) {
                return new TvConfigManagerDefaultImpl();
            }
        });

	}

}
