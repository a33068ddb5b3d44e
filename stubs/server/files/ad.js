window.priviliaAdScript = true;
