// Runs the captions script against a stand-in page: Robolectric's WebView runs no JavaScript.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const vm = require('node:vm');

const script = fs.readFileSync(`${__dirname}/../../main/assets/ralrizo-youtube.js`, 'utf8');

function page() {
	const video = { volume: 0.8 };
	const captions = [];
	const calls = [];
	const watchers = [];
	const settings = { enabled: true, lang: 'es-ES', rate: 1.3, videoDuckVolume: 0.15 };
	const window = {
		RalrizoAndroid: {
			getSettings: () => JSON.stringify(settings),
			speak: (...args) => calls.push(['speak', ...args]),
			cancel: () => calls.push(['cancel']),
		},
		document: {
			querySelector: (sel) => (sel === 'video' ? video : null),
			querySelectorAll: (sel) => (sel === '.ytp-caption-segment' ? captions.map((t) => ({ textContent: t })) : []),
		},
		setInterval: (fn) => watchers.push(fn),
	};
	window.window = window;
	const context = vm.createContext(window);
	const run = () => vm.runInContext(script, context);
	const tick = () => watchers.forEach((fn) => fn());
	return { window, video, captions, calls, watchers, settings, run, tick };
}

test('speaks new captions with the settings, ducks the video and gives its volume back', () => {
	const p = page();
	p.run();
	p.run();
	assert.strictEqual(p.watchers.length, 1);
	p.captions.push('Hola', ' mundo');
	p.tick();
	p.tick();
	assert.strictEqual(p.calls.length, 1);
	const [, text, lang, rate, , , id] = p.calls[0];
	assert.deepStrictEqual([text, lang, rate], ['Hola mundo', 'es-ES', 1.3]);
	assert.strictEqual(p.video.volume, 0.15);
	p.captions.splice(0, 2, 'Adiós');
	p.tick();
	p.window.RalrizoHost.onNativeSpeakDone(id);
	assert.strictEqual(p.video.volume, 0.15);
	p.window.RalrizoHost.onNativeSpeakDone(p.calls[1][6]);
	assert.strictEqual(p.video.volume, 0.8);
});

test('with narration off it cancels, gives the volume back and speaks nothing', () => {
	const p = page();
	p.run();
	p.captions.push('Hola');
	p.tick();
	p.settings.enabled = false;
	p.run();
	assert.deepStrictEqual(p.calls.at(-1), ['cancel']);
	assert.strictEqual(p.video.volume, 0.8);
	p.captions[0] = 'Otra frase';
	p.tick();
	assert.strictEqual(p.calls.length, 2);
});
