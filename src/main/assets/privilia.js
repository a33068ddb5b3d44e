// Default ad script: forwards the first <video>'s events to window.priviliaVideoEventTrigger and
// lets an element with class privilia-close close the ad.
(function () {
    var trigger = window.priviliaVideoEventTrigger;
    var video = document.getElementsByTagName('video')[0];
    if (video && trigger) {
        var started = false;
        var load = function () {
            trigger.callOnVideoLoad(JSON.stringify({
                currentTime: video.currentTime, duration: video.duration,
                videoWidth: video.videoWidth, videoHeight: video.videoHeight,
                autoplay: video.autoplay, muted: video.muted, volume: video.volume
            }));
        };
        var play = function () {
            if (!started) {
                started = true;
                trigger.callOnVideoStart();
            }
            trigger.callOnVideoPlay();
        };
        video.addEventListener('loadedmetadata', load);
        video.addEventListener('play', play);
        video.addEventListener('pause', function () { trigger.callOnVideoPause(); });
        video.addEventListener('ended', function () {
            started = false;
            trigger.callOnVideoEnd();
        });
        video.addEventListener('volumechange', function () { trigger.callOnVideoVolumeChange(video.volume, video.muted); });
        video.addEventListener('timeupdate', function () { trigger.callOnVideoTimeUpdate(video.currentTime, video.duration); });
        video.addEventListener('error', function () { trigger.callOnVideoError(); });
        // The script comes in once the page has finished: report what an autoplay video already did.
        if (video.readyState >= 1) {
            load();
        }
        if (!video.paused) {
            play();
        }
    }
    var close = document.getElementsByClassName('privilia-close');
    for (var i = 0; i < close.length; i++) {
        close[i].addEventListener('click', function () { privilia.dispatch('close', ''); });
    }
})();
