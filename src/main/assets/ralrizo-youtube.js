// Lee en voz alta los subtítulos del reproductor de YouTube con el TTS de la app, a través de
// window.RalrizoAndroid. BrowserFragment lo evalúa tras cada carga y al cambiar el interruptor:
// la primera vez crea window.RalrizoHost y un único vigilante de subtítulos; las siguientes solo
// toman los ajustes nuevos.
(function () {
	var bridge = window.RalrizoAndroid;
	if (!bridge) return;
	var host = window.RalrizoHost;
	if (!host) {
		host = window.RalrizoHost = {
			lastText: '',
			latestId: null,
			seq: 0,
			savedVolume: null,
			restoreVolume: function () {
				var video = document.querySelector('video');
				if (video && host.savedVolume !== null) video.volume = host.savedVolume;
				host.savedVolume = null;
			},
			// The app calls this when an utterance has been spoken; only the latest one gives the
			// volume back, since an older one was cut by the next.
			onNativeSpeakDone: function (id) {
				if (id !== host.latestId) return;
				host.latestId = null;
				host.restoreVolume();
			},
			watchCaptions: function () {
				var segments = document.querySelectorAll('.ytp-caption-segment');
				var text = Array.prototype.map.call(segments, function (s) { return s.textContent; })
					.join(' ').replace(/\s+/g, ' ').trim();
				if (text === host.lastText) return;
				host.lastText = text;
				var settings = host.settings;
				if (!text || !settings.enabled) return;
				var video = document.querySelector('video');
				if (video && host.savedVolume === null) {
					host.savedVolume = video.volume;
					video.volume = settings.videoDuckVolume;
				}
				host.latestId = 'ralrizo-yt-' + (++host.seq);
				bridge.speak(text, settings.lang, settings.rate, 1.0, 1.0, host.latestId);
			}
		};
		setInterval(host.watchCaptions, 250);
	}
	host.settings = JSON.parse(bridge.getSettings());
	if (!host.settings.enabled) {
		bridge.cancel();
		host.latestId = null;
		host.restoreVolume();
	}
})();
